/*
 * Declares an empty class with no fields or methods, so it carries no data.
 */
package com.velnenix.gxq.common.event;

public class LoginEvent {
}
