package bm.cactus.stamper;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Binds the location of stamps to dependency injection.
 */
@Retention(RetentionPolicy.RUNTIME)
@BindingAnnotation
public @interface StampPath {

}
