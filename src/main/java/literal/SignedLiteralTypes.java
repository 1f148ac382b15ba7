/*
 * Lists the module's built-in signed integer types that an integer literal may take.
 */
package literal;

import java.util.Collection;

import kotlin.reflect.jvm.internal.impl.types.KotlinType;
import kotlin.reflect.jvm.internal.impl.types.SimpleType;
import kotlin.collections.CollectionsKt;
import kotlin.reflect.jvm.internal.impl.descriptors.ModuleDescriptor;
import kotlin.jvm.internal.Intrinsics;

public final class SignedLiteralTypes {
   public static final Collection<KotlinType> allSignedLiteralTypes(ModuleDescriptor module) {
      Intrinsics.checkNotNullParameter(module, "$this$allSignedLiteralTypes");
      // The order is fixed as Int, Long, Byte, Short, and the list holds exactly these four types.
      return (Collection)CollectionsKt.listOf(new SimpleType[]{module.getBuiltIns().getIntType(), module.getBuiltIns().getLongType(), module.getBuiltIns().getByteType(), module.getBuiltIns().getShortType()});
   }
}
