/*
 * Configures Gson so that an abstract class is read and written through a subclass found by naming
 * convention, and so that EMF URIs are written as strings. All public entry points lead into the
 * private configure method, which registers an empty-list creator, a subtype-lookup factory, a URI
 * adapter and, by default, pretty printing. For each abstract type, the factory looks for an
 * AutoValue_ class and then a Record_ class in the same package, and delegates to Gson's own
 * adapter for that class.
 */
package com.evrolia.hdt.epl.gson;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.eclipse.emf.common.util.URI;

/**
 * Does AutoValue stuff: abstract types are (de)serialized through their
 * generated AutoValue_ or Record_ subclasses.
 */
public final class GsonUtils {

	private GsonUtils() {
		//noop
	}

	public static Gson createGsonWithAutoValueSupport() {
		return buildGsonWithAutoValueSupport().create();
	}

	/**
	 * Pretty printing is on unless the two-argument overload is given false.
	 */
	public static GsonBuilder buildGsonWithAutoValueSupport() {
		return buildGsonWithAutoValueSupport(true);
	}

	public static GsonBuilder buildGsonWithAutoValueSupport(boolean prettyPrint) {
		GsonBuilder builder = new GsonBuilder();
		configureGsonWithAutoValueSupport(builder, prettyPrint);
		return builder;
	}

	public static void configureGsonWithAutoValueSupport(GsonBuilder gsonBuilder) {
		configureGsonWithAutoValueSupport(gsonBuilder, true);
	}

	private static GsonBuilder configureGsonWithAutoValueSupport(GsonBuilder gsonBuilder, boolean prettyPrint) {
		// Lets Gson create instances of the immutable empty list type
		gsonBuilder.registerTypeAdapter(Collections.emptyList().getClass(),
				(InstanceCreator<List<?>>) (t) -> Collections.emptyList());
		// Returning null from create tells Gson this factory does not handle the type, so Gson
		// tries its other factories.
		gsonBuilder.registerTypeAdapterFactory(new TypeAdapterFactory() {
			@Override
			public <TT> TypeAdapter<TT> create(Gson gson, TypeToken<TT> type) {
				Class<? super TT> rawType = type.getRawType();
				if (canBeAutoValueOrRecord(rawType)) {
					// The AutoValue name is tried first, the Record_ name only when no AutoValue
					// class loads, and null results when neither exists.
					return tryAutoValue(gson, type, rawType).or(() -> tryRecord(gson, type, rawType))
							.orElse(null);
				}
				return null;
			}

			private <T> Optional<TypeAdapter<T>> tryAutoValue(Gson gson, TypeToken<T> type,
					Class<? super T> rawType) {
				// Nested classes are flattened, e.g. com.x.Outer$Inner leaves "Outer$Inner" after
				// the package and dot, giving com.x.AutoValue_Outer_Inner.
				return tryGeneratedSubtype(gson, type, rawType, rawType.getPackageName() + ".AutoValue_"
						+ rawType.getName().substring(rawType.getPackageName().length() + 1).replace('$', '_'));
			}

			private <T> Optional<TypeAdapter<T>> tryRecord(Gson gson, TypeToken<T> type, Class<? super T> rawType) {
				// Only the simple name is used, so com.x.Outer$Inner maps to com.x.Record_Inner.
				return tryGeneratedSubtype(gson, type, rawType,
						rawType.getPackageName() + ".Record_" + rawType.getSimpleName());
			}

			@SuppressWarnings({ "rawtypes", "unchecked" })
			private <TT> Optional<TypeAdapter<TT>> tryGeneratedSubtype(Gson gson, TypeToken<TT> type,
					Class<? super TT> rawType, String autoValueTypeName) {
				Class<?> autoValueType;
				try {
					// Passing false checks that the class exists, through the abstract class's
					// loader, without running its static initializers.
					autoValueType = Class.forName(autoValueTypeName, false, rawType.getClassLoader());
					Type typeType = type.getType();
					// Type arguments are carried over, so Foo<String> is resolved as
					// AutoValue_Foo<String>.
					if (typeType instanceof ParameterizedType) {
						ParameterizedType pt = (ParameterizedType) typeType;
						Type[] typeArguments = pt.getActualTypeArguments();
						TypeToken<TT> parameterizedType = (TypeToken<TT>) TypeToken
								.getParameterized(((Class<TT>) autoValueType).asSubclass(rawType), typeArguments);
						TypeAdapter<TT> delegateAdapter = gson.getAdapter(parameterizedType);
						return Optional.of(delegateAdapter);
					} else {
						TypeAdapter<TT> delegateAdapter = (TypeAdapter<TT>) gson
								.getAdapter(((Class<TT>) autoValueType).asSubclass(rawType));
						return Optional.of(delegateAdapter);
					}
				} catch (ClassNotFoundException e) {
					return Optional.empty();
				}
			}

			private boolean canBeAutoValueOrRecord(Class<?> rawType) {
				// Interfaces, arrays, primitives and concrete classes are left to Gson's other
				// adapters.
				return !rawType.isArray() && !rawType.isPrimitive() && !rawType.isInterface()
						&& Modifier.isAbstract(rawType.getModifiers());
			}
		});

		// A hierarchy adapter also matches URI subclasses, and each value is written as its string
		// form or as JSON null.
		gsonBuilder.registerTypeHierarchyAdapter(URI.class, new TypeAdapter<URI>() {
			@Override
			public void write(JsonWriter out, URI value) throws IOException {
				if (value == null) {
					out.nullValue();
				} else {
					out.value(value.toString());
				}
			}

			@Override
			public URI read(JsonReader in) throws IOException {
				throw new UnsupportedOperationException("Reading URIs is not yet implemented");
			}
		});

		if (prettyPrint) {
			gsonBuilder.setPrettyPrinting();
		}
		return gsonBuilder;
	}
}
