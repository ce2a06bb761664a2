/* Stand-in for the billing client's purchase details (see c.java); the app reads none of its members. */
package com.b.a.a.a;

public class f {
}
