// Preloaded into the MCP test host (node --require): its servers listen on 127.0.0.1 only.
const net = require('net');
const listen = net.Server.prototype.listen;
net.Server.prototype.listen = function (port, ...rest) {
    if (typeof port !== 'number' && typeof port !== 'string') {
        return listen.call(this, port, ...rest);
    }
    return listen.call(this, port, '127.0.0.1', ...rest.filter(a => typeof a === 'function'));
};
