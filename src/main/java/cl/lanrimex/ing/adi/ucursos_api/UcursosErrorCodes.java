/*
 * Error categories for UcursosError; UcursosApi picks one per failure, such as no network, no
 * account or an expired secret token.
 */
package cl.lanrimex.ing.adi.ucursos_api;

public enum UcursosErrorCodes {

    UpasaporteAuthenticatorError,
    UpasaporteNoAccountError,
    UpasaporteSecretTokenExpired,
    UpasaporteAccessTokenInvalid,
    UpasaporteRequestError,

    UcursosNoNetworkConnectionError,
    UcursosRequestError,
    UcursosRequestJsonError,
}
