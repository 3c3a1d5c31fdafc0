package cc.diffusion.progression.android.api.interceptor;

import androidx.annotation.NonNull;

import cc.diffusion.progression.android.api.MissingModuleException;
import cc.diffusion.progression.android.api.annotation.AnnotationGetter;
import cc.diffusion.progression.android.api.annotation.RequireModules;
import cc.diffusion.progression.android.provider.ModuleStateProvider;

import java.io.IOException;
import java.util.stream.Stream;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Stops a request before it is sent when its Retrofit method needs a module that is inactive.
 */
public class RequireModulesInterceptor implements Interceptor {
    private final ModuleStateProvider moduleStateProvider;

    public RequireModulesInterceptor(ModuleStateProvider moduleStateProvider){
        this.moduleStateProvider = moduleStateProvider;
    }

    @NonNull
    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        Request request = chain.request();

        RequireModules annotation = AnnotationGetter.of(RequireModules.class).from(request);
        // Requests not made through an annotated Retrofit method go through unchecked.
        if(annotation == null){
            return chain.proceed(request);
        }

        /*
            This line will throw the MissingModuleException if the module is not active:
            1. Filter modules that are not active
            2. Get the first module that is not active
            3. If there is a module that is not active, throw an exception with name of the module
         */
        Stream.of(annotation.value())
                .sequential()
                .filter(m -> !moduleStateProvider.isModuleActive(m))
                .findFirst().ifPresent(module -> {throw new MissingModuleException(module);});

        // Reached only when every listed module is active, including when the list is empty.
        return chain.proceed(chain.request());
    }
}
