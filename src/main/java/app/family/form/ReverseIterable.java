/*
 * Lets a for-each loop visit a list from its last element to its first, reading by index from the
 * list it was given.
 */
package app.family.form;

import java.util.Iterator;
import java.util.List;

public class ReverseIterable<T> implements Iterable<T> {

    private final List<T> items;

    public ReverseIterable(List<T> items) {
        this.items = items;
    }

    public Iterator<T> iterator() {

        // Fixed when the iterator is made; an empty list gives -1, so hasNext is false at once.
        final int last = items.size() - 1;

        return new Iterator<T>() {
            private int i = last;

            public T next() {
                if (hasNext()) {
                    return items.get(i--);
                } else return null;
            }

            public boolean hasNext() {
                return 0 <= i;
            }
        };
    }
}
