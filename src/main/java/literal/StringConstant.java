/*
 * Wraps a non-null String as a compile-time constant of the module's built-in String type.
 */
package literal;

import kotlin.reflect.jvm.internal.impl.resolve.constants.ConstantValue;
import kotlin.reflect.jvm.internal.impl.types.SimpleType;
import kotlin.reflect.jvm.internal.impl.descriptors.ModuleDescriptor;
import kotlin.jvm.internal.Intrinsics;

public final class StringConstant extends ConstantValue<String> {
   public StringConstant(String value) {
      super(value);
      // The null check runs only after the base constructor has already received the value.
      Intrinsics.checkNotNullParameter(value, "value");
   }

   @Override
   public SimpleType getType(ModuleDescriptor module) {
      Intrinsics.checkNotNullParameter(module, "module");
      SimpleType type = module.getBuiltIns().getStringType();
      Intrinsics.checkNotNullExpressionValue(type, "module.builtIns.stringType");
      return type;
   }

   @Override
   public String toString() {
      // Wraps the value in double quotes as it stands, so hi prints as "hi".
      return "\"" + this.getValue() + "\"";
   }
}
