/*
 * Checks CollectionUtils.union, which adds into a LinkedHashSet in place but builds a new
 * deduplicated collection for any other input. Also checks filterScopes, which drops both null
 * scopes and the empty scope.
 */
package app.util3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

import kotlin.reflect.jvm.internal.impl.resolve.scopes.MemberScope;

import org.junit.Test;

public class CollectionUtilsTest {

    @Test
    public void unionAddsInPlaceToALinkedHashSetAndCopiesAnythingElse() {
        LinkedHashSet<String> set = new LinkedHashSet<>(Arrays.asList("a", "b"));
        assertSame(set, CollectionUtils.union(set, Arrays.asList("c")));
        assertEquals(Arrays.asList("a", "b", "c"), new ArrayList<>(set));

        // The duplicate "a" collapses in the result, while the source list keeps all three of its
        // items.
        List<String> list = new ArrayList<>(Arrays.asList("a", "b", "a"));
        Collection<String> union = CollectionUtils.union(list, Arrays.asList("c"));
        assertEquals(Arrays.asList("a", "b", "c"), new ArrayList<>(union));
        assertEquals(3, list.size());

        List<String> more = Arrays.asList("x");
        // A null first argument returns the second one as it is. An empty second argument returns
        // the first one unchanged.
        assertSame(more, CollectionUtils.union(null, more));
        assertSame(list, CollectionUtils.union(list, new ArrayList<String>()));
    }

    @Test
    public void filterScopesDropsNullsAndTheEmptyScope() {
        assertTrue(CollectionUtils.filterScopes(Arrays.asList(null, MemberScope.Empty.INSTANCE, null)).isEmpty());
    }
}
