// Stand-in for DataFixerUpper's com.mojang.datafixers.types.Type; the mod hands none (null) to BlockEntityType.Builder.build.
package com.mojang.datafixers.types;

public abstract class Type<A> {
}
