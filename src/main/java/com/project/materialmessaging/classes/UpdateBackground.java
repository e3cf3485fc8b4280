/*
 * Declares an empty public class with no fields or methods.
 */
package com.project.materialmessaging.classes;

public class UpdateBackground {
}
