package literal;

import mb.i0_2;
import w9.z_2;
import h9.l_2;

public final class LongConstant extends NumberConstant<Long> {
   @Override
   public i0_2 getType(z_2 module) {
      l_2.f(module, "module");
      i0_2 type = module.q().H();
      l_2.e(type, "module.builtIns.longType");
      return type;
   }

   public LongConstant(long value) {
      super(value);
   }

   @Override
   public String toString() {
      return ((Number)this.getValue()).longValue() + ".toLong()";
   }
}
