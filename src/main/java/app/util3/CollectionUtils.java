package app.util3;

import kotlin.reflect.jvm.internal.impl.resolve.scopes.MemberScope;

import kotlin.jvm.internal.Intrinsics;

import java.util.Collection;
import java.util.LinkedHashSet;

import kotlin.reflect.jvm.internal.impl.utils.SmartList;

/**
 * Set helpers that keep the caller's element order by building on LinkedHashSet.
 */
public final class CollectionUtils {

// Adds into target directly when it is already a LinkedHashSet, otherwise copies it first.
public static final <T> Collection<T> union(Collection<? extends T> target, Collection<? extends T> collection) {
	Intrinsics.checkNotNullParameter(collection, "collection");
	if (collection.isEmpty()) {
		return (Collection<T>) target;
	} else if (target == null) {
		return (Collection<T>) collection;
	} else if (target instanceof LinkedHashSet) {
		((Collection<T>)target).addAll(collection);
		return (Collection<T>) target;
	} else {
		// Any other target is copied into a new LinkedHashSet. That drops duplicates while keeping
		// first-seen order, e.g. [a, b, a] plus [c] gives [a, b, c].
		LinkedHashSet<T> result = new LinkedHashSet<>(target);
		result.addAll(collection);
		return (Collection<T>) result;
	}
}

/**
 * Returns a fresh SmartList holding every scope except null entries and the Empty singleton, in
 * iteration order.
 */
public static final SmartList<MemberScope> filterScopes(Iterable<? extends MemberScope> scopes) {
	Intrinsics.checkNotNullParameter(scopes, "scopes");
	SmartList<MemberScope> result = new SmartList<MemberScope>();
	for (MemberScope scope : scopes) {
		// Empty is compared by identity against its INSTANCE, so only that singleton is
		// dropped.
		if (scope != null && scope != MemberScope.Empty.INSTANCE) {
			result.add(scope);
		}
	}
	return result;
}
}
