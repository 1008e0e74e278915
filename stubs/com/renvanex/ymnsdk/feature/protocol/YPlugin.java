/* Stand-in for the plug-in host's class annotation: how the host enters the plug-in. */
package com.renvanex.ymnsdk.feature.protocol;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface YPlugin {

    enum Entrance { CONTEXT, ACTIVITY }

    enum Policy { FORCE }

    Entrance entrance();

    Policy strategy();
}
