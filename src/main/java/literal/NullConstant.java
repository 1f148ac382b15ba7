/*
 * Represents the null literal as a constant value that holds null.
 */
package literal;

import kotlin.reflect.jvm.internal.impl.resolve.constants.ConstantValue;
import kotlin.reflect.jvm.internal.impl.types.SimpleType;
import kotlin.reflect.jvm.internal.impl.descriptors.ModuleDescriptor;
import kotlin.jvm.internal.Intrinsics;

public final class NullConstant extends ConstantValue<Void> {
   @Override
   public SimpleType getType(ModuleDescriptor module) {
      Intrinsics.checkNotNullParameter(module, "module");
      // Its type is the module's built-in Nothing?, the type Kotlin gives the literal null.
      SimpleType type = module.getBuiltIns().getNullableNothingType();
      Intrinsics.checkNotNullExpressionValue(type, "module.builtIns.nullableNothingType");
      return type;
   }

   public NullConstant() {
      super(null);
   }
}
