// Stand-in for the bookstore SDK's request header collection.
package com.iss.httpclient.core;

import java.util.ArrayList;

public class i extends ArrayList<n> {
}
