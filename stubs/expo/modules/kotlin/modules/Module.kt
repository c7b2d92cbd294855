// Stand-in for the Expo modules runtime: Module and the ModuleDefinition DSL. It keeps each function by
// name with its parameter types, so that a host can call it with JS values (strings, booleans, null,
// and an array of numbers for a ByteArray), runs OnCreate and OnDestroy, and hands sendEvent on.
package expo.modules.kotlin.modules

import android.os.Bundle
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise

abstract class Module {
  lateinit var appContext: AppContext
  private var listener: (String, Bundle) -> Unit = { _, _ -> }

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Bundle) = listener(name, body)

  /** Host side: loads the module as the runtime does, with OnCreate; events go to [listener]. The host
   *  runs OnDestroy through the definition's onDestroy. */
  fun create(context: AppContext, listener: (String, Bundle) -> Unit): ModuleDefinitionData {
    appContext = context
    this.listener = listener
    return definition().also { it.onCreate() }
  }
}

class FunctionDefinition(val types: List<Class<*>>, val body: (List<Any?>) -> Any?)

class ModuleDefinitionData(
  val name: String,
  val functions: Map<String, FunctionDefinition>,
  val onCreate: () -> Unit,
  val onDestroy: () -> Unit,
) {
  /**
   * Calls [function] with JS [args]. An AsyncFunction answers through [promise], itself when its last
   * parameter is a Promise; a Function answers at once through it, a throw being a rejection.
   */
  fun call(function: String, args: List<Any?>, promise: Promise) {
    val f = functions[function] ?: return promise.reject("ERR_FUNCTION", "no function $function", null)
    val own = f.types.lastOrNull() == Promise::class.java
    try {
      val params = if (own) f.types.dropLast(1) else f.types
      if (args.size != params.size) throw IllegalArgumentException("$function takes ${params.size} arguments")
      val values = args.zip(params) { v, t ->
        if (t == ByteArray::class.java && v is List<*>) ByteArray(v.size) { (v[it] as Number).toInt().toByte() } else v
      }
      val result = f.body(if (own) values + promise else values)
      if (!own) promise.resolve(result)
    } catch (e: Throwable) {
      promise.reject("ERR_CALL", e.message ?: e.toString(), e)
    }
  }
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block).build()

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionBuilder {
  private var name = ""
  private var onCreate: () -> Unit = {}
  private var onDestroy: () -> Unit = {}
  private val functions = LinkedHashMap<String, FunctionDefinition>()

  fun Name(name: String) { this.name = name }
  fun Events(vararg names: String) {}
  fun OnCreate(body: () -> Unit) { onCreate = body }
  fun OnDestroy(body: () -> Unit) { onDestroy = body }

  // Functions with parameters are member extensions, so that a lambda without parameters takes the
  // members above them.
  fun add(name: String, vararg types: Class<*>, body: (List<Any?>) -> Any?) {
    functions[name] = FunctionDefinition(types.toList(), body)
  }

  inline fun <R> Function(name: String, crossinline f: () -> R) = add(name) { f() }
  inline fun <R, reified A> ModuleDefinitionBuilder.Function(name: String, crossinline f: (A) -> R) =
    add(name, A::class.java) { f(it[0] as A) }
  inline fun <R, reified A, reified B, reified C> ModuleDefinitionBuilder.Function(name: String, crossinline f: (A, B, C) -> R) =
    add(name, A::class.java, B::class.java, C::class.java) { f(it[0] as A, it[1] as B, it[2] as C) }
  inline fun <R, reified A, reified B, reified C, reified D> ModuleDefinitionBuilder.Function(name: String, crossinline f: (A, B, C, D) -> R) =
    add(name, A::class.java, B::class.java, C::class.java, D::class.java) {
      f(it[0] as A, it[1] as B, it[2] as C, it[3] as D)
    }

  // The host answers both kinds alike, so an AsyncFunction is held as a Function.
  inline fun <R> AsyncFunction(name: String, crossinline f: () -> R) = Function(name) { f() }
  inline fun <R, reified A> ModuleDefinitionBuilder.AsyncFunction(name: String, crossinline f: (A) -> R) =
    Function(name) { a: A -> f(a) }
  inline fun <R, reified A, reified B> ModuleDefinitionBuilder.AsyncFunction(name: String, crossinline f: (A, B) -> R) =
    add(name, A::class.java, B::class.java) { f(it[0] as A, it[1] as B) }
  inline fun <R, reified A, reified B, reified C, reified D> ModuleDefinitionBuilder.AsyncFunction(name: String, crossinline f: (A, B, C, D) -> R) =
    Function(name) { a: A, b: B, c: C, d: D -> f(a, b, c, d) }

  fun build() = ModuleDefinitionData(name, functions, onCreate, onDestroy)
}
