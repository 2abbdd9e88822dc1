-- Base de datos de la tienda (DSN tienda). Se puede ejecutar varias veces.
CREATE TABLE IF NOT EXISTS Clientes (IdCliente INT PRIMARY KEY, Nombre VARCHAR(50), Apellido1 VARCHAR(50), Apellido2 VARCHAR(50));
CREATE TABLE IF NOT EXISTS Discos (IdDisco INT PRIMARY KEY, Interprete VARCHAR(80), Titulo VARCHAR(80), Anno INT, Precio DECIMAL(8,2));
CREATE TABLE IF NOT EXISTS Carrito (IdCliente INT, IdDisco INT, Cantidad INT, PRIMARY KEY (IdCliente, IdDisco));

MERGE INTO Clientes VALUES (1, 'Ana', 'Lopez', 'Garcia'), (2, 'Luis', 'Perez', 'Martin');
MERGE INTO Discos VALUES (1, 'Paco de Lucia', 'Entre dos aguas', 1976, 12.50),
  (2, 'Camaron', 'La leyenda del tiempo', 1979, 15.95), (3, 'Radio Futura', 'La cancion de Juan Perro', 1987, 9.99);
MERGE INTO Carrito VALUES (1, 1, 2), (1, 3, 1), (2, 2, 1);
