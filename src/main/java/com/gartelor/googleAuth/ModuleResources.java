/*
 * Declares an empty final class with no fields or methods.
 */
package com.gartelor.googleAuth;

public final class ModuleResources {
    /**
     * Being private, only this class could create instances.
     */
    private ModuleResources() {

    }
}
