/*
 * Empty base class with no fields or methods; result beans such as FileInfo extend it as a shared
 * supertype.
 */
package cn.com.valrevia.SKFService.bean;

public class BasicReceive {
}
