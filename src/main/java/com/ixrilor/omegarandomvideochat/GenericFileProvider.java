/*
 * Adds nothing to FileProvider; it only supplies a class of this package to register as a
 * provider.
 */
package com.ixrilor.omegarandomvideochat;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {}
