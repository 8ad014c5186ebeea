package de.bellero.adept2.model.common.systemdata;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a getter without arguments whose value ({@code String} or {@code Map<String, PluginData>})
 * may hold parameter references that consume system data.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SystemDataConsumer {
}
