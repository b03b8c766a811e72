/*
 * Chooses and builds the JceService implementation: the local JceServiceImpl, or a class loaded by
 * name through reflection. The shared state is the static SdfApi.type and SdfApi.model pair.
 * initGlobalHsm writes them, and both the no-argument createJceService and destroyGlobalHsm read
 * them, so initGlobalHsm must run first. Every reflective failure is rethrown unchecked as a
 * RuntimeException.
 */
package cn.com.ixvolio.jce;

import cn.com.ixvolio.jce.service.JceService;
import cn.com.ixvolio.jce.service.impl.JceServiceImpl;
import cn.com.ixvolio.sdfapi.SdfApi;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * JceService工厂类
 */
public class JceServiceFactory {

    /**
     * 创建缺省类型的JceService
     */
    public static JceService createJceService() {

        // If either global field equals "java" (case ignored), the class is loaded by name. Any
        // other value, including "jni", gets the local implementation.
        if(SdfApi.model.equalsIgnoreCase("java") || SdfApi.type.equalsIgnoreCase("java")) {
            //java模式下通过类名反射加载rpc版实现类
            try {
                Class<?> jniClass = Class.forName("cn.com.ixvolio.jce.rpc.JceServiceImpl");
                return (JceService) jniClass.newInstance();
            } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }

        return new JceServiceImpl();
    }

    /**
     * Only type chooses the class here: "jni" gives the local one and anything else gives the
     * class loaded by name. model matters only under "jni", where "sjj2210" with non-null json
     * passes json to the constructor. A null type, or a null model under "jni", throws
     * NullPointerException.
     */
    public static JceService createJceService(String type, String model, byte[] json) {

        try {
            if(type.equalsIgnoreCase("jni")) {
                if(model.equalsIgnoreCase("sjj2210")) {
                    if(json != null) {
                        return new JceServiceImpl(json);
                    }
                    else {
                        return new JceServiceImpl();
                    }
                }
                else {
                    return new JceServiceImpl();
                }
            }
            else {
                Class<?> javaClass = Class.forName("cn.com.ixvolio.jce.rpc.JceServiceImpl");
                if(json == null) {
                    Constructor<?> constructor = javaClass.getConstructor();
                    return (JceService)constructor.newInstance();
                }
                else {
                    // If the constructor itself throws, the error arrives wrapped in
                    // InvocationTargetException and then in a RuntimeException.
                    Constructor<?> constructor = javaClass.getConstructor(byte[].class);
                    return (JceService) constructor.newInstance(json);
                }
            }
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | NoSuchMethodException |
                 InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    //初始化全局加密机
    public static void initGlobalHsm(String type, String model, byte[] json) {

        // These are stored before the device init is tried, so later calls see them even if the
        // init fails.
        SdfApi.model = model;
        SdfApi.type = type;
        try {
            if(type.equalsIgnoreCase("jni")) {
                JceServiceImpl.initGlobalEblHsmEx(json);
            }
            else {
                Class<?> javaClass = Class.forName("cn.com.ixvolio.jce.rpc.JceServiceImpl");
                Method method = javaClass.getMethod("initGlobalEblHsmEx", byte[].class);
                // The null receiver works only because initGlobalEblHsmEx is invoked as a static
                // method.
                method.invoke(null,json);
            }
        } catch (ClassNotFoundException | IllegalAccessException | NoSuchMethodException |
                 InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    //释放全局加密机
    public static void destroyGlobalHsm() {

        try {
            // This must branch the same way initGlobalHsm did, so that it closes the class that
            // was initialized.
            if(SdfApi.type.equalsIgnoreCase("jni")) {
                JceServiceImpl.closeDev();
            }
            else {
                Class<?> javaClass = Class.forName("cn.com.ixvolio.jce.rpc.JceServiceImpl");
                Method method = javaClass.getMethod("closeDev");
                method.invoke(null);
            }
        } catch (ClassNotFoundException | IllegalAccessException | NoSuchMethodException |
                 InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }
}
