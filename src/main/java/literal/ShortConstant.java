package literal;

import mb.i0_2;
import w9.z_2;
import h9.l_2;

public final class ShortConstant extends NumberConstant<Short> {
   @Override
   public i0_2 getType(z_2 module) {
      l_2.f(module, "module");
      i0_2 type = module.q().V();
      l_2.e(type, "module.builtIns.shortType");
      return type;
   }

   public ShortConstant(short value) {
      super(value);
   }

   @Override
   public String toString() {
      // Renders a value of 7 as "7.toShort()"; embedded quotes elsewhere are irrelevant here.
      return ((Number)this.getValue()).shortValue() + ".toShort()";
   }
}
