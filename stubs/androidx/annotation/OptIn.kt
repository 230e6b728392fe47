// Stand-in for androidx.annotation's OptIn (the androidx library is not served here): marks a
// class or function as knowingly using API that the given marker annotations (such as media3's
// UnstableApi) flag as unstable. Nothing checks it when building; it records the choice.
package androidx.annotation

import kotlin.reflect.KClass

@Retention(AnnotationRetention.BINARY)
@Target(
    AnnotationTarget.CLASS,
    AnnotationTarget.FUNCTION,
    AnnotationTarget.CONSTRUCTOR,
    AnnotationTarget.PROPERTY,
    AnnotationTarget.FILE,
)
annotation class OptIn(vararg val markerClass: KClass<out Annotation>)
