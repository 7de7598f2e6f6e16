package app.activity;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

import org.acra.util.StubCreator;

/**
 * Forwards every proxied call unchanged to StubCreator.
 */
public final class ProxyHandler implements InvocationHandler {
   @Override
   public final Object invoke(Object proxy, Method method, Object[] args) {
      return StubCreator.a(proxy, method, args);
   }
}
