/*
 * Callback through which a width and height pair is reported.
 */
package app.util2;

public interface SizeListener{
    void onSizeSet(int width, int height);
}
