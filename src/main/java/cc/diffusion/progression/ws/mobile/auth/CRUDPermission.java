package cc.diffusion.progression.ws.mobile.auth;

/**
 * The four rights an EntityPermission grants on an entity.
 */
public enum CRUDPermission {
    create,
    read,
    update,
    delete
}
