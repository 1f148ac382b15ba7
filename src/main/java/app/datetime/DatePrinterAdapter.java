/*
 * Wraps a PrintContext as a DatePrinter that only the static create method can build. Both printTo
 * overloads choose a path by the kind of Appendable they get: StringBuffer and Writer targets are
 * handled as they are, and any other target gets a new StringBuffer sized by
 * estimatePrintedLength.
 */
package app.datetime;

import app.time.PartialValue;
import app.time.SyncTask;
import app.time.ZoneInfo;

import java.io.Writer;
import java.util.Locale;

class DatePrinterAdapter implements DatePrinter {
    @Override
    public void printTo(Appendable appendable, long instant, SyncTask chronology, int displayOffset, ZoneInfo displayZone, Locale locale) {
        if (appendable instanceof StringBuffer) {
            StringBuffer stringBuffer = (StringBuffer) appendable;
            throw null;
        } else if (appendable instanceof Writer) {
            Writer writer = (Writer) appendable;
            throw null;
        } else {
            StringBuffer stringBuffer2 = new StringBuffer(estimatePrintedLength());
            throw null;
        }
    }

    @Override
    public void printTo(Appendable appendable, PartialValue partialValue, Locale locale) {
        if (appendable instanceof StringBuffer) {
            StringBuffer stringBuffer = (StringBuffer) appendable;
            throw null;
        } else if (appendable instanceof Writer) {
            Writer writer = (Writer) appendable;
            throw null;
        } else {
            StringBuffer stringBuffer2 = new StringBuffer(estimatePrintedLength());
            throw null;
        }
    }

    @Override
    public int estimatePrintedLength() {
        throw null;
    }

    private DatePrinterAdapter(PrintContext printContext) {
    }

    /**
     * A null context gives a null printer rather than an exception, so callers must check the
     * result.
     */
    static DatePrinter create(PrintContext printContext) {
        if (printContext == null) {
            return null;
        }
        return new DatePrinterAdapter(printContext);
    }
}
