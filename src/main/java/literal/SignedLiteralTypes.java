package literal;

import java.util.Collection;

import kotlin.reflect.jvm.internal.impl.types.KotlinType;
import kotlin.reflect.jvm.internal.impl.types.SimpleType;
import kotlin.collections.CollectionsKt;
import kotlin.reflect.jvm.internal.impl.descriptors.ModuleDescriptor;
import kotlin.jvm.internal.Intrinsics;

public final class SignedLiteralTypes {
   /**
    * Renders a value of 5 as "5.toLong()", so the width shows in the printed form.
    */
   public static final Collection<KotlinType> allSignedLiteralTypes(ModuleDescriptor $this$allSignedLiteralTypes) {
      Intrinsics.checkNotNullParameter($this$allSignedLiteralTypes, "$this$allSignedLiteralTypes");
      return (Collection)CollectionsKt.listOf(new SimpleType[]{$this$allSignedLiteralTypes.getBuiltIns().getIntType(), $this$allSignedLiteralTypes.getBuiltIns().getLongType(), $this$allSignedLiteralTypes.getBuiltIns().getByteType(), $this$allSignedLiteralTypes.getBuiltIns().getShortType()});
   }
}
