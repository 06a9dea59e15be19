/*
 * Declares an empty subclass of AndroidX FileProvider that adds no behavior of its own.
 */
package cl.evdato.familia.shared;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {}
