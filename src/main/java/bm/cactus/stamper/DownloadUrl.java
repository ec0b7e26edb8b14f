package bm.cactus.stamper;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Binds the URL template that stamps are downloaded from, with one %s for the code.
 */
@Retention(RetentionPolicy.RUNTIME)
@BindingAnnotation
public @interface DownloadUrl {

}
