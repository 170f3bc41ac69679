/*
 * Empty Application subclass that adds nothing to the Application base class.
 */
package com.ralrovex.common;

import android.app.Application;

public class RalrovexApplicationBase extends Application
{
}
