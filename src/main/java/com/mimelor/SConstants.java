/*
 * Non-instantiable class: its only constructor is private and it declares no other members.
 */
package com.mimelor;

public class SConstants {
	private SConstants() {
	}
}
