package com.tencent.FileManager;

/**
 * 网络请求数据类的公共基类
 */
public abstract class DataBase
{
}
