/*
 * add refuses duplicates by a linear search, and removal is inherited from AbstractSet through the
 * list iterator.
 */
package unnamed;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * A small set kept in a list, for the few elements a set of pending URIs holds at once.
 */
public class CompactSet<E> extends AbstractSet<E> {

    private final ArrayList<E> elements = new ArrayList<>();

    @Override
    public boolean add(E element) {
        // contains compares with equals, so null can be held once, like any other element.
        if (elements.contains(element))
            return false;
        return elements.add(element);
    }

    @Override
    public Iterator<E> iterator() {
        return elements.iterator();
    }

    @Override
    public int size() {
        return elements.size();
    }
}
