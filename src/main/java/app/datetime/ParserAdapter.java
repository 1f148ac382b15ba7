/*
 * Presents a ParserStrategy as a DateTimeParser and passes length estimates and parse calls on to
 * the wrapped strategy.
 */
package app.datetime;

class ParserAdapter implements DateTimeParser {
    private final ParserStrategy strategy;

    private ParserAdapter(ParserStrategy strategy) {
        this.strategy = strategy;
    }

    /**
     * A CompositeParser is already a DateTimeParser, so it is returned as it is; null gives null.
     */
    static DateTimeParser adapt(ParserStrategy strategy) {
        if (strategy instanceof CompositeParser) {
            return (DateTimeParser) strategy;
        }
        if (strategy == null) {
            return null;
        }
        return new ParserAdapter(strategy);
    }

    ParserStrategy getStrategy() {
        return strategy;
    }

    @Override
    public int estimateParsedLength() {
        return strategy.estimateParsedLength();
    }

    @Override
    public int parseInto(ParseContext parseContext, CharSequence text, int position) {
        // The strategy accepts only String input, so the text is converted first.
        return strategy.parseInto(parseContext, text.toString(), position);
    }
}
