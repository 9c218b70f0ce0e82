/*
 * Calls a public method by name through reflection and returns its result, letting reflection
 * exceptions reach the caller; DevicePolicyUtils uses it for setActiveAdmin. The class is
 * static-only.
 */
package com.hp.apmagent.utils;

import com.hp.util.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectionUtils {
  private final static String TAG = ReflectionUtils.class.getSimpleName();


  private ReflectionUtils() {
    // Throws even when reached through reflection, so no instance can exist.
    throw new UnsupportedOperationException("Can not make instance of this class");
  }

  /**
   * Use this method for invoking method using reflection
   *
   * @param clz
   *          Class
   * @param instance
   *          Object of a class
   * @param methodName
   *          String
   * @param paramTypes
   *          Class[]
   * @param options
   *          Object[]
   * @return result of calling the method
   */
  public static Object invokeMethod(Class<?> clz, Object instance, String methodName, Class<?>[] paramTypes, Object[] options)
      throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
    //invoking method using reflection
    Logger.log(TAG, "Invoking " + clz.getSimpleName() + "." + methodName);
    // getMethod finds only public methods, including inherited ones, whose parameter types match
    // paramTypes exactly; otherwise it throws NoSuchMethodException.
    Method method = clz.getMethod(methodName, paramTypes);
    method.setAccessible(true); //bypass the Java language checks at runtime
    // instance may be null for a static method; an exception thrown by the target comes back
    // wrapped in InvocationTargetException.
    return method.invoke(instance, options);
  }
}
