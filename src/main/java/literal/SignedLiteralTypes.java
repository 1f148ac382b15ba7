package literal;

import java.util.Collection;

import mb.b0_2;
import mb.i0_2;
import w8.m_2;
import w9.z_2;
import h9.l_2;

public final class SignedLiteralTypes {
   /**
    * Renders a value of 5 as "5.toLong()", so the width shows in the printed form.
    */
   public static final Collection<b0_2> allSignedLiteralTypes(z_2 $this$allSignedLiteralTypes) {
      l_2.f($this$allSignedLiteralTypes, "$this$allSignedLiteralTypes");
      return (Collection)m_2.j(new i0_2[]{$this$allSignedLiteralTypes.q().F(), $this$allSignedLiteralTypes.q().H(), $this$allSignedLiteralTypes.q().t(), $this$allSignedLiteralTypes.q().V()});
   }
}
