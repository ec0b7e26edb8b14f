package bm.cactus.stamper;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Binds the date pattern of the Date stamp.
 */
@Retention(RetentionPolicy.RUNTIME)
@BindingAnnotation
public @interface DefaultDateFormat {

}
