/*
 * Tests that ValueHolder wraps one value as a Glide Resource: get returns the same instance,
 * getResourceClass gives the value's runtime class ArrayList rather than the declared Object, and
 * getSize reports 1. A null value must throw from the constructor.
 */
package app.holder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.bumptech.glide.load.engine.Resource;

import java.util.ArrayList;

import org.junit.Test;

public class ValueHolderTest {

    @Test
    public void holdsOneValueAsAGlideResourceOfItsRuntimeClass() {
        ArrayList<String> value = new ArrayList<>();
        Resource<Object> resource = new ValueHolder<Object>(value);
        assertSame(value, resource.get());
        assertEquals(ArrayList.class, resource.getResourceClass());
        assertEquals(1, resource.getSize());
    }

    @Test(expected = NullPointerException.class)
    public void refusesNull() {
        new ValueHolder<Object>(null);
    }
}
