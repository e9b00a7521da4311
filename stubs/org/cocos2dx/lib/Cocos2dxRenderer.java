// Stand-in for the cocos2d-x engine's renderer (not here): it renders nothing.
package org.cocos2dx.lib;

public class Cocos2dxRenderer {
}
