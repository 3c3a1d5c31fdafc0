/*
 * Looks up an annotation of one fixed type on the Retrofit service method behind an OkHttp
 * request.
 */
package cc.diffusion.progression.android.api.annotation;

import java.lang.annotation.Annotation;

import okhttp3.Request;

import retrofit2.Invocation;

public class AnnotationGetter<T extends Annotation> {
    Class<T> annotationClass;
    private AnnotationGetter(Class<T> annotationClass){
        this.annotationClass = annotationClass;
    }

    public static <TAnnotation extends Annotation> AnnotationGetter<TAnnotation> of(Class<TAnnotation> annotationClass){
        return new AnnotationGetter<>(annotationClass);
    }

    /**
     * Retrofit tags the requests it builds with an Invocation. A request without that tag, or one
     * whose method lacks the annotation, yields null.
     */
    public T from(Request request){
        if(request.tag(Invocation.class) == null){
            return null;
        }

        Invocation inv = request.tag(Invocation.class);
        if(inv == null){
            return null;
        }

        return inv.method().getAnnotation(annotationClass);
    }
}
