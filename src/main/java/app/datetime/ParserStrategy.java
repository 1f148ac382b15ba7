/*
 * Parses date text, starting at a given position, into a Joda parser bucket.
 */
package app.datetime;

import org.joda.time.format.DateTimeParserBucket;

public interface ParserStrategy {

    int estimateParsedLength();

    int parseInto(DateTimeParserBucket parseContext, String text, int position);
}
