package bm.cactus.stamper;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Binds the URL of the licence server that keys are checked against.
 */
@Retention(RetentionPolicy.RUNTIME)
@BindingAnnotation
public @interface LicenseUrl {

}
