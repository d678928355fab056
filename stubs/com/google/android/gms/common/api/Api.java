// Stand-in for Google Play services' Api token (no Play services app here): names an API to add.
package com.google.android.gms.common.api;

public final class Api {
}
