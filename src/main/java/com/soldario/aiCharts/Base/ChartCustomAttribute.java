package com.soldario.aiCharts.Base;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.InvalidParameterException;
import java.util.ArrayList;

/**
 * Helper class to operate with chart custom attributes toolkit.
 */
public final class ChartCustomAttribute<TValue> {
    /**
     * Shared by every attribute of every type; each constructor call takes the current value and
     * advances it, so indices follow registration order and are never reused.
     */
    private static int nextIndex = 0;

    // list of custom attributes
    private static final ArrayList<ChartCustomAttribute<?>> registry = new ArrayList<ChartCustomAttribute<?>>();

    /**
     * Matched case-insensitively by findAttribute but case-sensitively by the duplicate check in
     * register, so names differing only in case can both be registered.
     */
    public final String Name;

    /**
     * Compared by reference, so an attribute belongs to exactly this class and is not found
     * through a subclass or superclass.
     */
    public final Class<?> Owner;

    public final TValue DefaultValue;

    public final Class<TValue> Type;

    public final int flags;

    /**
     * unique index of this attribute in Chart space.
     */
    protected final int index;

    /**
     * Only register calls this; creating an instance elsewhere still consumes an index but leaves
     * the attribute out of the registry and out of lookups.
     */
    protected ChartCustomAttribute(final String name, final Class<?> owner, final Class<TValue> type,
                                   final TValue defaultValue, final int flags) {
        Name = name;
        Owner = owner;
        DefaultValue = defaultValue;
        Type = type;
        this.flags = flags;
        // The index doubles as the hash code, so it must not change after construction.
        this.index = nextIndex++;
    }

    /**
     * Find attribute by Owner+Name.
     * @param ownerClass to resolve
     * @param attributeName to resolve
     * @return found instance or null if not found
     */
    protected static ChartCustomAttribute<?> findAttribute(final Class<?> ownerClass, final String attributeName) {
        // Linear scan in registration order; when names differ only in case, the earliest
        // registered match wins.
        for (final ChartCustomAttribute<?> info : registry) {
            if (info.Owner == ownerClass && info.Name.equalsIgnoreCase(attributeName)) {
                return info;
            }
        }

        return null;
    }

    /**
     * Find attribute by Name only.
     * @param attributeName to match
     * @return found instance or null if not find
     */
    protected static ChartCustomAttribute<?> findAttribute(final String attributeName) {
        // Ignores the owner, so if several owners register the same name, the first registered is
        // returned regardless of caller.
        for (final ChartCustomAttribute<?> info : registry) {
            if (info.Name.equalsIgnoreCase(attributeName)) {
                return info;
            }
        }

        return null;
    }

    /**
     * registers custom attributed bound to provided owner.
     *
     * @param name for registered attribute
     * @param owner instance (class)
     * @param type of value
     * @param defaultValue of the value
     * @return registered instance
     */
    public static <TValue> ChartCustomAttribute<TValue> register(final String name, final Class<?> owner,
                                                                 final Class<TValue> type, final TValue defaultValue) {
        return register(name, owner, type, defaultValue, 0);
    }

    /**
     * registers custom attributed bound to provided owner.
     *
     * @param name for registered attribute
     * @param owner instance (class)
     * @param type of value
     * @param defaultValue of the value
     * @param flags set of predefined flags
     * @return registered instance
     */
    public static <TValue> ChartCustomAttribute<TValue> register(final String name, final Class<?> owner,
                                                                 final Class<TValue> type, final TValue defaultValue,
                                                                 final int flags) {
        // do the name validation
        for (final char ch : name.toCharArray()) {
            // Only the plain space is rejected; tabs and other whitespace pass, and a null name
            // throws before the loop runs.
            if (ch == ' ') {
                throw new InvalidParameterException("name");
            }
        }

        // check attribute do not present yet
        for (final ChartCustomAttribute<?> ca : registry) {
            // Exact-case comparison here, unlike the lookups, which ignore case.
            if (ca.Name.equals(name) && ca.Owner == owner) {
                throw new InvalidParameterException("Attribute already presents");
            }
        }

        // register attribute
        final ChartCustomAttribute<TValue> caInfo = new ChartCustomAttribute<TValue>(name, owner, type, defaultValue, flags);
        // The registry is a plain static list with no synchronization, so registration from
        // several threads at once is not guarded.
        registry.add(caInfo);

        return caInfo;
    }

    /**
     * Returns a hash code value for the object. This method is
     * supported for the benefit of hashtables such as those provided by
     * {@link java.util.HashMap}.
     * <p/>
     * The general contract of <code>hashCode</code> is:
     * <ul>
     * <li>Whenever it is invoked on the same object more than once during
     * an execution of a Java application, the <tt>hashCode</tt> method
     * must consistently return the same integer, provided no information
     * used in <tt>equals</tt> comparisons on the object is modified.
     * This integer need not remain consistent from one execution of an
     * application to another execution of the same application.
     * <li>If two objects are equal according to the <tt>equals(Object)</tt>
     * method, then calling the <code>hashCode</code> method on each of
     * the two objects must produce the same integer result.
     * <li>It is <em>not</em> required that if two objects are unequal
     * according to the {@link Object#equals(Object)}
     * method, then calling the <tt>hashCode</tt> method on each of the
     * two objects must produce distinct integer results.  However, the
     * programmer should be aware that producing distinct integer results
     * for unequal objects may improve the performance of hashtables.
     * </ul>
     * <p/>
     * As much as is reasonably practical, the hashCode method defined by
     * class <tt>Object</tt> does return distinct integers for distinct
     * objects. (This is typically implemented by converting the internal
     * address of the object into an integer, but this implementation
     * technique is not required by the
     * Java<font size="-2"><sup>TM</sup></font> programming language.)
     *
     * @return a hash code value for this object.
     * @see java.lang.Object#equals(java.lang.Object)
     * @see java.lang.System#identityHashCode
     */
    @Override
    public final int hashCode() {
        // Unique per instance, while equals stays identity-based, so the two agree.
        return index;
    }

    @SuppressWarnings("unchecked")
    protected final TValue parse(final String value) {
        try {
            // Needs a public static valueOf(String) on Type, as on the boxed primitives and enums;
            // for enums the text must match a constant name exactly.
            final Method valueOfMethod = Type.getMethod("valueOf", String.class);
            try {
                // A null receiver is correct because valueOf is static; a failure inside valueOf,
                // such as a NumberFormatException, arrives wrapped as InvocationTargetException.
                return (TValue)valueOfMethod.invoke(null, value);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        } catch (SecurityException e) {
            // unlikely to happen in success cases
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            // Cannot locate static method, {"valueOf"}
            e.printStackTrace();
        }

        // Every failure is only printed and ends here, so callers must treat null as "not parsed"
        // rather than as a parsed value.
        return null;
    }
}
