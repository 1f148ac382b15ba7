package literal;

import mb.i0_2;
import w9.z_2;
import h9.l_2;

public final class NullConstant extends ConstantValue<Void> {
   @Override
   public i0_2 getType(z_2 module) {
      l_2.f(module, "module");
      i0_2 type = module.q().L();
      l_2.e(type, "module.builtIns.nullableNothingType");
      return type;
   }

   public NullConstant() {
      // This constant carries no payload, so the superclass always holds null.
      super(null);
   }
}
