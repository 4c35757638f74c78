/*
 * Declares an empty final class with no fields or methods.
 */
package com.gartelor.tutk;

public final class ModuleResources {
    /**
     * Private, so no code outside this class can instantiate it.
     */
    private ModuleResources() {

    }
}
