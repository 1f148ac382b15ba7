package app.datetime;

/**
 * String-based parser step; ParserAdapter wraps it as a DateTimeParser.
 */
public interface ParserStrategy {

    int estimateParsedLength();

    int parseInto(ParseContext parseContext, String text, int position);
}
