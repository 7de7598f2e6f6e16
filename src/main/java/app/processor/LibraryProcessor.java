/*
 * Annotation processor that never claims anything: process returns false on every round, so
 * whatever annotations it is offered stay open to other processors.
 */
package app.processor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.RoundEnvironment;

/**
 * Claims no annotations.
 */
public final class LibraryProcessor extends AbstractProcessor {
   public LibraryProcessor() {
      super();
      Collections.synchronizedList(new ArrayList());
   }

   @Override
   public final boolean process(Set annotations, RoundEnvironment roundEnv) {
      return false;
   }
}
