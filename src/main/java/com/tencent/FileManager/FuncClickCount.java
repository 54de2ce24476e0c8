/*
 * Declares an empty subclass that inherits everything from DataBase.
 */
package com.tencent.FileManager;

public class FuncClickCount extends DataBase {
}
