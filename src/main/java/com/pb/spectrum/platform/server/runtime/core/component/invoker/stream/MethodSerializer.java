package com.pb.spectrum.platform.server.runtime.core.component.invoker.stream;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Method;

/**
 * Serializes the parameters and the result of one method. The result is followed by the final
 * state of the array parameters, which the caller copies back into its own arrays, so a method
 * that fills an array argument behaves as it does in process.
 */
public class MethodSerializer {

    private final Serializer values = new ObjectSerializer();
    private final Class<?>[] parameterTypes;

    public MethodSerializer(Method method) {
        this.parameterTypes = method.getParameterTypes();
    }

    public void writeParameters(DataOutput output, Object[] params) throws IOException {
        int count = params == null ? 0 : params.length;
        if (count != parameterTypes.length) {
            throw new IOException("Expected " + parameterTypes.length + " parameters but got " + count);
        }
        for (int i = 0; i < count; i++) {
            values.write(output, params[i]);
        }
    }

    public Object[] readParameters(DataInput input) throws IOException {
        Object[] params = new Object[parameterTypes.length];
        for (int i = 0; i < params.length; i++) {
            params[i] = values.read(input);
        }
        return params;
    }

    public void writeResult(DataOutput output, Object result, Object[] params) throws IOException {
        values.write(output, result);
        for (int i = 0; i < parameterTypes.length; i++) {
            if (parameterTypes[i].isArray()) {
                values.write(output, params[i]);
            }
        }
    }

    public Object readResult(DataInput input, Object[] params) throws IOException {
        Object result = values.read(input);
        for (int i = 0; i < parameterTypes.length; i++) {
            if (parameterTypes[i].isArray()) {
                Object remote = values.read(input);
                if (params != null && params[i] != null && remote != null
                        && Array.getLength(remote) == Array.getLength(params[i])) {
                    System.arraycopy(remote, 0, params[i], 0, Array.getLength(remote));
                }
            }
        }
        return result;
    }
}
