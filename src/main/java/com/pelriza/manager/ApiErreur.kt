/*
 * Carries a server or connection error message as a plain exception.
 */
package com.pelriza.manager

class ApiErreur(message: String) : Exception(message)
