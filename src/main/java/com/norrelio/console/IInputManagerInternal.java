/*
 * Marker local-service interface with no methods of its own.
 */
package com.norrelio.console;

import com.norrelio.adapi.ILocalService;

interface IInputManagerInternal extends ILocalService {

}
