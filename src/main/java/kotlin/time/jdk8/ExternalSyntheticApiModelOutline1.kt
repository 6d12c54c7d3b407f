/*
 * Returns the value a ClassValue computes once, then caches, for the given class.
 */
package kotlin.time.jdk8

object ExternalSyntheticApiModelOutline1 {
   @JvmStatic
   fun lookup(
      injected: ClassValue<*>,
      producer: Class<*>,
   ): Any? = injected.get(producer)
}
