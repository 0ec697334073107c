// Stand-in for OpenFeint's signed-in player (com.openfeint.api.resource.CurrentUser). The stand-in
// service never signs anyone in, so none is ever made.
package com.openfeint.api.resource;

public class CurrentUser {
}
