// Stand-in for the Expo host's Module: the host creates a module, gives it its AppContext and
// reads its definition().
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData
}
