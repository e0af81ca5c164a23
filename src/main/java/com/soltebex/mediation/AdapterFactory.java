/*
 * Builds a mediation adapter by reflection from a class name. Once MNGUtils.isClass accepts the
 * name, it loads the class, looks up the public constructor matching parameterTypes and invokes it
 * with args. Otherwise it throws AdapterNotFoundError.
 */
package com.soltebex.mediation;

import com.zalnelia.bluestack.error.AdapterNotFoundError;
import com.soltebex.SolteBexAdapter;
import com.soltebex.util.MNGUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class AdapterFactory {
    public static SolteBexAdapter createAdapter(
            @NotNull String className,
            @NotNull List<Class<?>> parameterTypes,
            @NotNull List<Object> args
    )
            throws AdapterNotFoundError, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        if (MNGUtils.isClass(className)) {
            Class<?> c = Class.forName(className);
            // getConstructor matches the listed types exactly and in order, so args must line up
            // with parameterTypes one for one; a wrong count or type makes newInstance throw
            // IllegalArgumentException.
            Constructor<?> ctor = c.getConstructor(parameterTypes.toArray(new Class<?>[0]));
            // The cast throws ClassCastException if the class is not an SolteBexAdapter.
            return (SolteBexAdapter) ctor.newInstance(args.toArray());
        } else {
            throw new AdapterNotFoundError(className + " not found");
        }
    }
}
