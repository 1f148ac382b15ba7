/*
 * Wraps a short as a compile-time constant typed as the module's built-in Short. toString gives
 * Kotlin source that keeps that type rather than Int.
 */
package literal;

import kotlin.reflect.jvm.internal.impl.resolve.constants.IntegerValueConstant;
import kotlin.reflect.jvm.internal.impl.types.SimpleType;
import kotlin.reflect.jvm.internal.impl.descriptors.ModuleDescriptor;
import kotlin.jvm.internal.Intrinsics;

public final class ShortConstant extends IntegerValueConstant<Short> {
   @Override
   public SimpleType getType(ModuleDescriptor module) {
      Intrinsics.checkNotNullParameter(module, "module");
      SimpleType type = module.getBuiltIns().getShortType();
      Intrinsics.checkNotNullExpressionValue(type, "module.builtIns.shortType");
      return type;
   }

   public ShortConstant(short value) {
      super(value);
   }

   @Override
   public String toString() {
      // For example, 7 prints as "7.toShort()".
      return ((Number)this.getValue()).shortValue() + ".toShort()";
   }
}
