/*
 * Applies a list of textual method calls to a View through reflection. Each entry holds a method
 * name followed by string arguments, which are turned into Integer, Boolean, color Integer or
 * String values. Candidate methods are gathered from the named class and its superclasses up to
 * View, then narrowed by name, argument count and argument types before being invoked on the view.
 * Reflection access and invocation failures are logged per entry and the loop moves on.
 */
package com.eldarix.ae.helpers;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class DynamicParamsHelper {

    /**
     * Index of the method name in each entry; everything after it is an argument.
     */
    private static final int METHOD_NAME_POSITION = 0;
    private static final String BOOLEAN_TRUE = "true";
    private static final String BOOLEAN_FALSE = "false";
    /**
     * Accepted lengths of "#" color strings including the hash: "#RGB" is 4, "#RRGGBB" 7 and
     * "#AARRGGBB" 9.
     */
    private static final int LENGTH_MEDIUM_COLOR_FORMAT = 7;
    private static final int LENGTH_SHORT_COLOR_FORMAT = 4;
    private static final int LENGTH_LONG_COLOR_FORMAT = 9;

    /**
     * A null list does nothing. For an entry ["setPadding","8","8","8","8"], the setPadding
     * methods with four parameters are kept, the four strings become Integer 8, and each candidate
     * whose types accept them is invoked. Only IllegalAccessException and
     * InvocationTargetException are caught here.
     */
    public static void applyDynamicParams(List<List<String>> dynamicParams, View view, String className) {

        if (dynamicParams != null) {
            for (List<String> dynamicMethods : dynamicParams) {
                Logger.i("aetrace.DynamicParamsHelper", String.format(Locale.getDefault(), "applyDynamicParams(), loop method name: %s, class name: %s",
                        dynamicMethods.get(METHOD_NAME_POSITION), className));

                List<Method> filteredMethodsByName = filterMethodsByName(className, dynamicMethods.get(METHOD_NAME_POSITION));

                // Argument count is the entry size minus the name.
                List<Method> filteredMethodsByNameAndParamsCount = filterMethodsByArgumentsCount(filteredMethodsByName, dynamicMethods.size() - 1);
                Object[] params = parseDynamicParams(dynamicMethods.subList(METHOD_NAME_POSITION + 1, dynamicMethods.size()));
                try {
                    applyParsedParams(view, filteredMethodsByNameAndParamsCount, params);

                } catch (IllegalAccessException e) {
                    Logger.e("aetrace.DynamicParamsHelper", "applyDynamicParams(), IllegalAccessException: " + e.getMessage());
                    e.printStackTrace();

                } catch (InvocationTargetException e) {
                    Logger.e("aetrace.DynamicParamsHelper", "applyDynamicParams(), InvocationTargetException: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Loads the class by its fully qualified name; a missing class throws ClassNotFoundException
     * to the caller.
     */
    private static List<Method> getClassMethods(String className) throws ClassNotFoundException {

        List<Method> methods = new ArrayList<>();

        Class clazz = Class.forName(className);

        getCurrentClassMethods(clazz, methods);

        Logger.i("aetrace.DynamicParamsHelper", "getClassMethods count: " + methods.size());

        return methods;
    }

    /**
     * Collects declared methods of any visibility from this class, then recurses into its
     * superclass, stopping after adding View's own declared methods, so classes above View are
     * left out.
     */
    private static void getCurrentClassMethods(Class clazz, List<Method> methods) {

        if (clazz != View.class) {
            methods.addAll(Arrays.asList(clazz.getDeclaredMethods()));

            getCurrentClassMethods(clazz.getSuperclass(), methods);
        } else {
            methods.addAll(Arrays.asList(clazz.getDeclaredMethods()));
        }
    }

    /**
     * True when Integer.parseInt accepts the text, such as "-12"; "12.5" or "#fff" give false.
     */
    private static boolean isIntegerFormat(String string) {

        boolean result = false;

        try {
            Logger.i("aetrace.DynamicParamsHelper", "isIntegerFormat(), parsed");
            Integer.parseInt(string);
            result = true;

        } catch (Exception e) {
            Logger.e("aetrace.DynamicParamsHelper", "isIntegerFormat(), Exception: " + e.getMessage());
        }

        return result;
    }

    private static boolean isBooleanFormat(String string) {

        boolean result = false;

        if (TextUtils.equals(string, BOOLEAN_TRUE) || TextUtils.equals(string, BOOLEAN_FALSE)) {

            Logger.i("aetrace.DynamicParamsHelper", "isBooleanFormat(), parsed");
            result = true;

        } else {
            Logger.i("aetrace.DynamicParamsHelper", "isBooleanFormat(), not parsed");
        }

        return result;
    }

    /**
     * Checks only the leading hash and the length, not the hex digits; convertToColor decides
     * whether the text really parses.
     */
    private static boolean isColorFormat(String string) {

        boolean result = false;

        if (string.startsWith("#")
                && (string.length() == LENGTH_SHORT_COLOR_FORMAT
                || string.length() == LENGTH_MEDIUM_COLOR_FORMAT
                || string.length() == LENGTH_LONG_COLOR_FORMAT)) {

            Logger.i("aetrace.DynamicParamsHelper", "isColorFormat(), parsed");
            result = true;

        } else {
            Logger.i("aetrace.DynamicParamsHelper", "isColorFormat(), not parsed");
        }

        return result;
    }

    /**
     * Types are tried in order: integer, boolean, color, then plain string. So "10" always becomes
     * an Integer, and "#zzz" stays a String because its color conversion returns null. No slot is
     * ever null, which the type check relies on when it calls getClass.
     */
    private static Object[] parseDynamicParams(List<String> params) {

        Logger.i("aetrace.DynamicParamsHelper", "parseDynamicParams(), beginning params.size(): " + params.size());

        Object[] parsedParams = new Object[params.size()];

        for (int i = 0; i < params.size(); i++) {

            String string = params.get(i);

            if(isIntegerFormat(string)){
                parsedParams[i] = convertToInt(string);
                Logger.i("aetrace", "parseDynamicParams(), int string : " + string);

            } else if(isBooleanFormat(string)){
                parsedParams[i] = convertToBoolean(string);
                Logger.i("aetrace.DynamicParamsHelper", "parseDynamicParams(), boolean string : " + string);

            } else if (isColorFormat(string) && convertToColor(string) != null) {
                parsedParams[i] = convertToColor(string);
                Logger.i("aetrace.DynamicParamsHelper", "parseDynamicParams(), color string : " + string);

            } else {
                parsedParams[i] = string;
                Logger.i("aetrace.DynamicParamsHelper", "parseDynamicParams(), string : " + parsedParams[i]);
            }
        }
        return parsedParams;
    }

    /**
     * Expands the short form by doubling each digit, so "#f0a" becomes "#ff00aa", then lets
     * Color.parseColor turn it into an ARGB int; any parse failure yields null.
     */
    public static Integer convertToColor(String string){

        Integer color = null;

        try {
            String value = string;
            if (string.startsWith("#") && string.length() == LENGTH_SHORT_COLOR_FORMAT) {
                value = "#" + string.charAt(1) + string.charAt(1) + string.charAt(2) + string.charAt(2)
                        + string.charAt(3) + string.charAt(3);
            }
            color = Color.parseColor(value);

        } catch (Exception ignored) {
        }

        return color;
    }

    /**
     * Returns null for anything other than the exact lower-case words.
     */
    public static Boolean convertToBoolean(String string){

        if(BOOLEAN_TRUE.equals(string)){
            return true;

        } else if(BOOLEAN_FALSE.equals(string)){
            return false;

        } else {
            return null;
        }
    }

    /**
     * Returns null instead of throwing when the text is not a valid int.
     */
    public static Integer convertToInt(String string){

        Integer number = null;
        try {
            number = Integer.parseInt(string);
        } catch (Exception ignored) {
        }

        return number;
    }

    /**
     * Every method that passes the type check is invoked, so several overloads or same-signature
     * declarations from different classes in the hierarchy can all run for one entry. The first
     * invocation that throws ends the loop.
     */
    private static void applyParsedParams(View view, List<Method> filteredMethods, Object[] params) throws InvocationTargetException, IllegalAccessException {

        Logger.i("aetrace.DynamicParamsHelper", "applyParsedParams(), size: %d ,class name: %s", filteredMethods.size(), view.getClass().getName());

        for (Method method : filteredMethods) {

            if (isMethodArgumentTypesMatches(params, method)) {
                method.invoke(view, params);
            }
        }
    }

    /**
     * Check method arguments alignments with arguments and ignores autoboxing for method arguments.
     * For example: if method setText(String), params[i] is Integer - return false.
     * But if method setPadding(int) and params[i] is Integer, then autoboxing works and return true.
     * Primitive types int, boolean, etc are autoboxed into Integer, Boolean, etc.
     *
     * @param params Object[]
     * @param method Method
     *
     * @return boolean
     */
    private static boolean isMethodArgumentTypesMatches(Object[] params, Method method) {

        boolean isArgumentsEquals = true;
        Class[] parameterTypes = method.getParameterTypes();

        Logger.i("aetrace.DynamicParamsHelper", String.format(Locale.getDefault(), "isMethodArgumentTypesMatches(), parameterTypes: %s, Object[] params: %s",
                Arrays.toString(parameterTypes),
                Arrays.toString(params)));

        // Compares position by position; the caller's count filter makes both arrays the same
        // length. An Integer passes for an int parameter and a Boolean for boolean. Anything else
        // must be assignable, so a String matches a CharSequence parameter but an Integer does not
        // match long.
        for (int i = 0; i < params.length; i++) {

            if (TextUtils.equals(params[i].getClass().getName(), Integer.class.getName()) &&
                    TextUtils.equals(parameterTypes[i].getName(), int.class.getName())) {

                isArgumentsEquals = true;

            } else if (TextUtils.equals(params[i].getClass().getName(), Boolean.class.getName()) &&
                    TextUtils.equals(parameterTypes[i].getName(), boolean.class.getName())) {

                isArgumentsEquals = true;

            } else if (parameterTypes[i].isAssignableFrom(params[i].getClass())) {

                isArgumentsEquals = true;

            } else {
                isArgumentsEquals = false;
                break;
            }
        }

        return isArgumentsEquals;
    }

    /**
     * Keeps, in their original order, the methods whose parameter count equals argumentsCount.
     */
    public static List<Method> filterMethodsByArgumentsCount(List<Method> methodsList, int argumentsCount) {

        List<Method> filteredMethods = new ArrayList<>();

        for (Method method : methodsList) {

            if(method.getParameterTypes().length == argumentsCount){
                filteredMethods.add(method);
            }
        }

        return filteredMethods;
    }

    /**
     * Resolves the class by name and delegates to the list overload; a missing class is logged
     * here rather than thrown.
     */
    public static List<Method> filterMethodsByName(String className, String methodName) {

        List<Method> declaredMethods = null;
        try {
            declaredMethods = getClassMethods(className);
        } catch (ClassNotFoundException e) {
            Logger.e("aetrace.DynamicParamsHelper", "filterMethodsByName(): ClassNotFoundException: " + e.getMessage());
            e.printStackTrace();
        }

        return filterMethodsByName(declaredMethods, methodName);
    }

    /**
     * Exact, case-sensitive name match; overloads and declarations from several classes are all
     * kept.
     */
    public static List<Method> filterMethodsByName(List<Method> declaredMethods, String methodName) {

        List<Method> filteredMethods = new ArrayList<>();

        for (Method method : declaredMethods) {

            Logger.i("aetrace.DynamicParamsHelper", String.format(Locale.getDefault(), "filterMethodsByName(): declared methods loop: %s", method.getName()));

            if (TextUtils.equals(methodName, method.getName())) {
                filteredMethods.add(method);
            }
        }

        Logger.i("aetrace.DynamicParamsHelper", String.format(Locale.getDefault(), "filterMethodsByName(): methods count: %d ,method name: %s", filteredMethods.size(), methodName));

        return filteredMethods;
    }
}
