package literal;

import mb.i0_2;
import w9.z_2;
import h9.l_2;

public final class StringConstant extends ConstantValue<String> {
   public StringConstant(String value) {
      super(value);
      l_2.f(value, "value");
   }

   @Override
   public i0_2 getType(z_2 module) {
      l_2.f(module, "module");
      i0_2 type = module.q().Y();
      l_2.e(type, "module.builtIns.stringType");
      return type;
   }

   @Override
   public String toString() {
      // Wraps the raw text in double quotes, so ab becomes "ab"; embedded quotes are not escaped.
      return "\"" + (String)this.getValue() + "\"";
   }
}
