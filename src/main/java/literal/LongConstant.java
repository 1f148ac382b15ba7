/*
 * Wraps a long as a compile-time constant value. Its type is the module's built-in Long, and it
 * prints as Kotlin source that forces that type.
 */
package literal;

import kotlin.reflect.jvm.internal.impl.resolve.constants.IntegerValueConstant;
import kotlin.reflect.jvm.internal.impl.types.SimpleType;
import kotlin.reflect.jvm.internal.impl.descriptors.ModuleDescriptor;
import kotlin.jvm.internal.Intrinsics;

public final class LongConstant extends IntegerValueConstant<Long> {
   @Override
   public SimpleType getType(ModuleDescriptor module) {
      Intrinsics.checkNotNullParameter(module, "module");
      SimpleType type = module.getBuiltIns().getLongType();
      Intrinsics.checkNotNullExpressionValue(type, "module.builtIns.longType");
      return type;
   }

   public LongConstant(long value) {
      super(value);
   }

   @Override
   public String toString() {
      // For example, 5 prints as "5.toLong()".
      return ((Number)this.getValue()).longValue() + ".toLong()";
   }
}
